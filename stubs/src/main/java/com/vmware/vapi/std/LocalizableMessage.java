// Stand-in for the vAPI binding com.vmware.vapi.std.LocalizableMessage (data only).
package com.vmware.vapi.std;

import com.vmware.vapi.bindings.Structure;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LocalizableMessage implements Structure {

   private String id;
   private String defaultMessage;
   private List<String> args = new ArrayList<>();

   public LocalizableMessage() {
   }

   public LocalizableMessage(String id, String defaultMessage, List<String> args) {
      this.id = id;
      this.defaultMessage = defaultMessage;
      this.args = args;
   }
}
