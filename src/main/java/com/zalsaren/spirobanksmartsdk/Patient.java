package com.zalsaren.spirobanksmartsdk;

/**
 * The person being tested.
 */
public class Patient {

    private final double age;

    /**
     * @param age Age in years
     */
    public Patient(double age) {
        this.age = age;
    }

    public double getAge() {
        return age;
    }
}
