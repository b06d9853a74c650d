package com.cm.base.infoc.model;

import com.cm.base.infoc.callback.FlushListener;

/**
 * The app's callback given to InfocClient.init: told after each flush of the cache.
 */
public interface FlushCallback extends FlushListener {
}
