// Stand-in for vcde's message key helper: reads the default English message of a key from the
// project's bundle (<project>.properties on the class path) and formats its arguments.
package com.vmware.vcde.localization;

import com.vmware.vapi.std.LocalizableMessage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class MessageKeysUtil {
   private final Enum<?> key;
   private final String project;

   public MessageKeysUtil(Enum<?> key, String project) {
      this.key = key;
      this.project = project;
   }

   public String getBundleKey() {
      return project + "." + key.name();
   }

   public String getDefault(Object... args) {
      String pattern = ResourceBundle.getBundle(project).getString(key.name());
      return new MessageFormat(pattern).format(args);
   }

   public LocalizableMessage getLocalizable(Object... args) {
      List<String> argStrings = new ArrayList<>();
      for (Object arg : args) {
         argStrings.add(String.valueOf(arg));
      }
      return new LocalizableMessage(getBundleKey(), getDefault(args), argStrings);
   }
}
