// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW
}
