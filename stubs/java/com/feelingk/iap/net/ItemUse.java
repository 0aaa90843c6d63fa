/* Stand-in for T store's in-app purchase library, which can't be had here: a type that the listener names. */
package com.feelingk.iap.net;

public class ItemUse {
}
