/*
 * Global GL version switch, ES1 by default, read by view and renderer.
 */
package com.Nornetia.Android;

public class ClawConfig
{
    public static int GL_ES1 = 1;
    public static int GL_ES2 = 2;
    public static int mGl = GL_ES1;

    public ClawConfig() {
    }
}
