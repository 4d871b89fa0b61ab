/*
 * Turns downloaded XML bytes into update descriptors. parseSystem reads the first firmware element
 * into a SystemUpdateInfo. parseApp finds system elements whose version attribute equals this
 * device's Build.ID and builds an AppUpdateInfo from their application children. Both return null
 * for a null buffer or for any exception during parsing. Both use WhatsNewDialog.readChanges to
 * pick change texts in the language named by langHeader.
 */
package com.caltaren.app.utils.updater;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UpdateInfo {
    public SystemUpdateInfo sysInfo;
    public AppUpdateInfo appInfo;

    public static SystemUpdateInfo parseSystem(byte[] buffer, String langHeader){
        if(buffer==null) return null;
        SystemUpdateInfo info = new SystemUpdateInfo();
        try {
            XPathFactory xpFactory = XPathFactory.newInstance();
            XPath xPath = xpFactory.newXPath();
            // The buffered stream's capacity is one more than the data length, so the whole array
            // fits in a single buffer.
            InputSource source = new InputSource(new BufferedInputStream(new ByteArrayInputStream(buffer), buffer.length + 1));
            // Matches firmware elements at any depth, but only the first is used. If there is
            // none, item(0) is null, the next call throws, and the result becomes null.
            NodeList nlres = (NodeList) xPath.evaluate("//firmware", source, XPathConstants.NODESET);
            Node nlord1 = nlres.item(0);
            NodeList nlc1 = nlord1.getChildNodes();
            // Text and whitespace children have other node names and are skipped. "version" and
            // "url" are matched ignoring case, while the other names must match exactly. An
            // element with no text child makes getFirstChild() null, which aborts parsing with a
            // null result.
            for (int j1 = 0; j1 < nlc1.getLength(); j1++) {
                Node child1 = nlc1.item(j1);
                String nn1 = child1.getNodeName();
                if (nn1.equalsIgnoreCase("version")) {
                    info.setVersion(child1.getFirstChild().getNodeValue());
                } else if (nn1.equalsIgnoreCase("url")) {
                    String urlN = child1.getFirstChild().getNodeValue();
                    info.setUrl(urlN);
                } else if (nn1.equals("changes")) {
                    NodeList chList = child1.getChildNodes();
                    info.setChanges(WhatsNewDialog.readChanges(chList, langHeader));
                } else if (nn1.equals("releaseDate")) {
                    info.setReleaseDate(child1.getFirstChild().getNodeValue());
                } else if (nn1.equals("md5")) {
                    info.setMd5(child1.getFirstChild().getNodeValue());
                } else if (nn1.equals("criticalUpdate")) {
                    info.setCriticalUpdate(child1.getFirstChild().getNodeValue());
                } else if (nn1.equals("popup")) {
                    info.setPopup(child1.getFirstChild().getNodeValue());
                }
                else if (nn1.equals("path")) {
                    info.setPath(child1.getFirstChild().getNodeValue());
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            // A partly filled object is discarded, so callers get either a complete parse or null.
            info = null;
        }
        return info;
    }
    public static AppUpdateInfo parseApp(byte[] buffer, String langHeader){
        if(buffer==null) return null;
        AppUpdateInfo info=null;
        try {
            XPathFactory xpFactory = XPathFactory.newInstance();
            XPath xPath = xpFactory.newXPath();
            InputSource source = new InputSource(new BufferedInputStream(new ByteArrayInputStream(buffer), buffer.length + 1));
            // Evaluated against a fresh InputSource, so the document is parsed independently of
            // parseSystem.
            NodeList nlres = (NodeList) xPath.evaluate("//system", source, XPathConstants.NODESET);
            String systemVersion= Build.ID;
            for(int i=0;i<nlres.getLength();i++){
                Node ord=nlres.item(i);
                boolean rightSystemVersion=false;
                // A system element without a version attribute makes getNamedItem return null and
                // throws. That ends the whole parse with null, even if a later element would have
                // matched.
                String arver = ord.getAttributes().getNamedItem("version").getNodeValue();
                if(arver.equals(systemVersion))
                    rightSystemVersion=true;

                if(!rightSystemVersion) continue;

                NodeList nlc1 = ord.getChildNodes();
                for(int j1=0;j1<nlc1.getLength();j1++){
                    Node child1 = nlc1.item(j1);
                    // Each application element creates a new object that replaces the previous
                    // one, so the last application under the last matching system wins. Its
                    // version, url and releaseDate attributes are required, and a missing one
                    // yields null.
                    if(child1.getNodeName().equals("application")){
                        info=new AppUpdateInfo();
                        info.setForSystemVersion(systemVersion);
                        info.setVersion(child1.getAttributes().getNamedItem("version").getNodeValue());
                        info.setUrl(child1.getAttributes().getNamedItem("url").getNodeValue());
                        info.setReleaseDate(child1.getAttributes().getNamedItem("releaseDate").getNodeValue());

                        NodeList nlc2=child1.getChildNodes();
                        for(int j2=0;j2<nlc2.getLength();j2++){
                            Node child2 = nlc2.item(j2);
                            if(child2.getNodeName().equals("paths")){
                                // A paths element starts a new list, so a second paths element
                                // replaces the first rather than adding to it.
                                info.paths = new ArrayList<>();
                                NodeList nlc3=child2.getChildNodes();
                                for(int j3=0;j3<nlc3.getLength();j3++){
                                    Node child3 = nlc3.item(j3);
                                    if(child3.getNodeName().equals("path")) {
                                        String path = child3.getFirstChild().getNodeValue();
                                        info.paths.add(path);
                                    }
                                }
                            }
                            else if(child2.getNodeName().equals("changes")) {
                                NodeList chList = child2.getChildNodes();
                                // Uses the same language selection as parseSystem, so changes
                                // without a langHeader child are left out.
                                info.changes = WhatsNewDialog.readChanges(chList, langHeader);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            info = null;
        }
        // Still null when no system version matches or the matching element has no application
        // child.
        return info;
    }
}
