/*
 * Abstract base giving subclasses a byte type tag, 0 by default, and a title.
 */
package com.brivevio.caster.localnetwork.host;

public abstract class Item {

    public byte type = 0;
    public String title;

    public Item() { }
}
