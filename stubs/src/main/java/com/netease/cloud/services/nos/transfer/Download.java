// Stand-in for the NOS SDK (not served by any registry): an asynchronous download into a file.
package com.netease.cloud.services.nos.transfer;

public interface Download extends Transfer {
}
