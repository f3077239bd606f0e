// Stand-in for the vAPI standard error base class com.vmware.vapi.std.errors.Error.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Error extends RuntimeException {

   private List<LocalizableMessage> messages = new ArrayList<>();

   public Error() {
   }

   @Override
   public String getMessage() {
      if (messages == null || messages.isEmpty()) {
         return super.getMessage();
      }
      return messages.stream().map(LocalizableMessage::getDefaultMessage)
            .collect(Collectors.joining("; "));
   }
}
