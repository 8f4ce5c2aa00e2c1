// Stand-in for android.support.v4.util.ArrayMap (a support-v4 class that r7 lacks): a plain HashMap.
package android.support.v4.util;

import java.util.HashMap;

/**
 * A HashMap here, so unlike the support ArrayMap it has no index access such as keyAt or valueAt.
 */
public class ArrayMap<K, V> extends HashMap<K, V> {
}
