/*
 * Element type of TestData's childList; the constructor sets item to "item".
 */
package com.norritra.android.commands;

public class TestChildData {
    public String item;

    public TestChildData() {
        item = "item";
    }
}
