// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form;

import java.util.Map;

/**
 * Strings a page keeps between requests, shared by the plug-ins of the page.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();
}
