/*
 * Empty class with no members, so it holds no settings itself.
 */
package com.velverex;

public class Config {
}
