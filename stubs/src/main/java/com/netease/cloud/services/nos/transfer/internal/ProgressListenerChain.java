// Stand-in for the NOS SDK (not served by any registry): listeners told how many bytes each transferred chunk had.
package com.netease.cloud.services.nos.transfer.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongConsumer;

public class ProgressListenerChain {

    private final List<LongConsumer> listeners = new CopyOnWriteArrayList<>();

    public ProgressListenerChain(LongConsumer... listeners) { this.listeners.addAll(List.of(listeners)); }

    public void addProgressListener(LongConsumer listener) { listeners.add(listener); }

    public void progressChanged(long bytes) {
        for (LongConsumer listener : listeners) {
            listener.accept(bytes);
        }
    }
}
