/*
 * Sample payload that NativeAOSSample parses from a Unity event and logs field by field.
 */
package com.norritra.android.commands;

import java.util.List;

public class TestData {
    public int intType;
    public long longType;
    public boolean boolType;
    public String stringType;
    public List<String> stringList;
    public List<TestChildData> childList;
}
