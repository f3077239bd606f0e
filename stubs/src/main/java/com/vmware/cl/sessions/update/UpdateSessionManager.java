// Stand-in for the content library service com.vmware.cl.sessions.update.UpdateSessionManager (called methods only).
package com.vmware.cl.sessions.update;

import java.net.URI;
import java.util.concurrent.Future;

public interface UpdateSessionManager {

   Future<Void> manageFiles(URI itemId, ItemVersionSpec itemVersionSpec,
         FileVersionSpec fileVersionSpec);
}
