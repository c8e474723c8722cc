/*
 * Splits a comma-separated string once at construction and answers exact, case-sensitive
 * membership checks against the resulting list.
 */
package app.security;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.StringSplitter;

/**
 * 签名白名单，由逗号分隔的签名列表构成
 */
public class SignatureWhitelist {

    private List<String> items = new CopyOnWriteArrayList<String>();

    /**
     * 添加合法的签名
     *
     * @param items 以逗号分隔的签名
     */
    public SignatureWhitelist(String items) {
        this.items.clear();
        this.items.addAll(StringSplitter.split(items, ","));
    }

    public boolean contains(String s) {
        // An empty list answers false at once; List.contains would give the same result.
        if (items.size() == 0) {
            return false;
        } else {
            return items.contains(s);
        }
    }

}
