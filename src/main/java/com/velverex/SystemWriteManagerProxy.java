/*
 * Wraps an android.app.SystemWriteManager instance, reached through reflection, so callers can
 * read and write sysfs paths and system properties without compiling against that class. The
 * constructor resolves five methods once and caches them in fields. Each public call then invokes
 * the cached Method on the stored target. The initialized flag set by the constructor gates every
 * call, and most failures from the reflective call are printed and turned into a fallback result
 * instead of being passed on.
 */
package com.velverex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reflection wrapper around android.app.SystemWriteManager. */
public class SystemWriteManagerProxy
{
    private Method getPropertyBooleanMethod;
    /**
     * True only after all five lookups succeed; stays false when the constructor was given null.
     */
    private boolean initialized;
    private Method getPropertyIntMethod;
    private Method readSysfsMethod;
    private Method setPropertyMethod;
    /**
     * The instance every cached Method is invoked on; stays null when the constructor received
     * null.
     */
    private Object target;
    private Method writeSysfsMethod;

    public SystemWriteManagerProxy(Object manager)
    {
        // A null manager is not an error here: the proxy is built but unusable, and
        // isProxyInitialized reports false.
        if (manager == null)
        {
            initialized = false;
            return;
        }
        target = manager;
        try
        {
            // getDeclaredMethod finds only methods declared on this exact class with exactly these
            // parameter types, and setAccessible lets non-public ones be invoked.
            Class<?> managerClass = Class.forName("android.app.SystemWriteManager");
            readSysfsMethod = managerClass.getDeclaredMethod("readSysfs", new Class[] { String.class });
            readSysfsMethod.setAccessible(true);
            getPropertyBooleanMethod = managerClass.getDeclaredMethod("getPropertyBoolean", new Class[] { String.class, Boolean.TYPE });
            getPropertyBooleanMethod.setAccessible(true);
            getPropertyIntMethod = managerClass.getDeclaredMethod("getPropertyInt", new Class[] { String.class, Integer.TYPE });
            getPropertyIntMethod.setAccessible(true);
            writeSysfsMethod = managerClass.getDeclaredMethod("writeSysfs", new Class[] { String.class, String.class });
            writeSysfsMethod.setAccessible(true);
            setPropertyMethod = managerClass.getDeclaredMethod("setProperty", new Class[] { String.class, String.class });
            setPropertyMethod.setAccessible(true);
            initialized = true;
        }
        catch (Exception exception)
        {
            // Any lookup failure, such as the class being absent, is printed and rethrown as a
            // RuntimeException without the original as its cause, so construction fails outright.
            exception.printStackTrace();
            throw new RuntimeException();
        }
    }

    public boolean getPropertyBoolean(String key, boolean defaultValue)
    {
        // The getters and writeSysfs throw when the proxy was built with null; setProperty instead
        // returns quietly.
        if (!initialized)
            throw new RuntimeException();
        try
        {
            // The boolean default is boxed into the varargs array, and the result is unboxed from
            // Boolean.
            return (Boolean) getPropertyBooleanMethod.invoke(target, key, defaultValue);
        }
        catch (IllegalAccessException illegalAccessException)
        {
            illegalAccessException.printStackTrace();
            throw new RuntimeException();
        }
        catch (IllegalArgumentException illegalArgumentException)
        {
            illegalArgumentException.printStackTrace();
            return false;
        }
        catch (InvocationTargetException invocationTargetException)
        {
            invocationTargetException.printStackTrace();
            return false;
        }
    }

    public int getPropertyInt(String key, int defaultValue)
    {
        if (!initialized)
            throw new RuntimeException();
        try
        {
            return (Integer) getPropertyIntMethod.invoke(target, key, defaultValue);
        }
        catch (IllegalAccessException illegalAccessException)
        {
            illegalAccessException.printStackTrace();
            throw new RuntimeException();
        }
        catch (IllegalArgumentException illegalArgumentException)
        {
            // As in getPropertyBoolean, errors give 0 rather than defaultValue:
            // getPropertyInt(key, 5) returns 0 when the call throws.
            illegalArgumentException.printStackTrace();
            return 0;
        }
        catch (InvocationTargetException invocationTargetException)
        {
            invocationTargetException.printStackTrace();
            return 0;
        }
    }

    /**
     * Lets callers check before use, since most methods throw when this is false.
     */
    public boolean isProxyInitialized()
    {
        return initialized;
    }

    public String readSysfs(String path)
    {
        if (!initialized)
            throw new RuntimeException();
        try
        {
            return (String) readSysfsMethod.invoke(target, path);
        }
        catch (IllegalAccessException illegalAccessException)
        {
            illegalAccessException.printStackTrace();
            throw new RuntimeException();
        }
        catch (IllegalArgumentException illegalArgumentException)
        {
            // Failures other than access errors return null, so callers must handle a null result.
            illegalArgumentException.printStackTrace();
            return null;
        }
        catch (InvocationTargetException invocationTargetException)
        {
            invocationTargetException.printStackTrace();
            return null;
        }
    }

    public void setProperty(String key, String value)
    {
        // Unlike the other methods, this call does nothing when the proxy has no manager.
        if (!initialized)
            return;
        try
        {
            setPropertyMethod.invoke(target, key, value);
        }
        catch (IllegalAccessException illegalAccessException)
        {
            illegalAccessException.printStackTrace();
            throw new RuntimeException();
        }
        catch (IllegalArgumentException illegalArgumentException)
        {
            // Argument or target failures are only printed, so the caller cannot tell that the
            // property was not set.
            illegalArgumentException.printStackTrace();
        }
        catch (InvocationTargetException invocationTargetException)
        {
            invocationTargetException.printStackTrace();
        }
    }

    public void writeSysfs(String path, String value)
    {
        if (!initialized)
            throw new RuntimeException();
        try
        {
            writeSysfsMethod.invoke(target, path, value);
        }
        catch (IllegalAccessException illegalAccessException)
        {
            illegalAccessException.printStackTrace();
            throw new RuntimeException();
        }
        catch (IllegalArgumentException illegalArgumentException)
        {
            // As in setProperty, failures inside the write are printed and otherwise ignored, so
            // the caller gets no sign of them.
            illegalArgumentException.printStackTrace();
        }
        catch (InvocationTargetException invocationTargetException)
        {
            invocationTargetException.printStackTrace();
        }
    }
}
