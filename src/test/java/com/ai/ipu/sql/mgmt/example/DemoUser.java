/*
 * A bean for one demo_user row, filled from query results through its setters. SqlMgmtTest also
 * copies this class file into a folder and a jar to mark those locations as holding SQL files.
 */
package com.ai.ipu.sql.mgmt.example;

/**
 * demo_user表的一行
 */
public class DemoUser {

    private int id;
    private String name;
    private int age;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public String toString() {
        return "DemoUser{id=" + id + ", name=" + name + ", age=" + age + "}";
    }
}
