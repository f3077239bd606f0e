// Stand-in for the content library class com.vmware.cl.sessions.update.ItemVersionSpec (data only).
package com.vmware.cl.sessions.update;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ItemVersionSpec {

   private String description;
   private String itemVersion;
   private Map<String, String> itemMetadata = new LinkedHashMap<>();

   public ItemVersionSpec() {
   }

   public ItemVersionSpec(String description) {
      this.description = description;
   }

   public void addItemMetadata(String key, String value) {
      itemMetadata.put(key, value);
   }
}
