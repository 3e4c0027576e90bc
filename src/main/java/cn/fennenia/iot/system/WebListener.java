/*
 * Callback interface for web results: values with positions, empower maps, user state codes, jids
 * with models.
 */
package cn.fennenia.iot.system;

import java.util.HashMap;
import java.util.List;

public interface WebListener {
    void OnResult(String value, int position);

    void OnWebEmpower(List<HashMap<String, String>> value);

    void OnWebUserState(int value);

    void OnWebJids(String jids, List<String> models);
}
