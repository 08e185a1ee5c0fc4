/*
 * Serializable holder of a name, URL and priority in public fields.
 */
package com.welbenor.bus.czbus;

import java.io.Serializable;

public class ApkModel implements Serializable {
    public String name;
    public String url;
    public int priority;
}
