// Stand-in for the NOS SDK (not served by any registry): told when a transfer changes state.
package com.netease.cloud.services.nos.transfer.internal;

import com.netease.cloud.services.nos.transfer.Transfer;

public interface TransferStateChangeListener {

    void transferStateChanged(Transfer transfer, Transfer.TransferState state);
}
