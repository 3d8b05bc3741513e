package com.zalsaren.fixspiro.model;

/**
 * One CS key of the key database: where it sits in the CS block and in the firmware image, and a
 * value of its length.
 */
public class CskeyItem {
    public String name;
    public int id;
    public int offset;
    public int length;
    public byte[] value;

    public CskeyItem(String name, int id, int offset, int length) {
        this.name = name;
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.value = new byte[length];
    }
}
