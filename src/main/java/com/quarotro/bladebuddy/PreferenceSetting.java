package com.quarotro.bladebuddy;

/**
 * One build.prop setting shown in the list.
 */
public class PreferenceSetting {

    // types: 0 = 1/0 toggle, 1 = true/false toggle, 2 = number, 3 = text
    public int type;
    public String name;
    public String value;
    // how many times the setting was found in the files read since the last reset
    public int references;

    public PreferenceSetting(int type, String name, String value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public void toggleOneZero() {
        value = value.equals("1") ? "0" : "1";
    }

    public void toggleTrueFalse() {
        value = value.equals("true") ? "false" : "true";
    }
}
