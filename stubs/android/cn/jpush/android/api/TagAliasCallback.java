/*
 * Stand-in for the JPush SDK (alias result callback): the SDK is served by no registry and no push
 * service can be had here.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
