// Stand-in for vcde's message key contract of a project's message bundle.
package com.vmware.vcde.localization;

import com.vmware.vapi.std.LocalizableMessage;

public interface BaseMessageKeys {
   String getBundleKey();

   String getDefault(Object... args);

   LocalizableMessage getLocalizable(Object... args);
}
