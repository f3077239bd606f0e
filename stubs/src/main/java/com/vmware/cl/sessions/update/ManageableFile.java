// Stand-in for the content library class com.vmware.cl.sessions.update.ManageableFile (data only).
package com.vmware.cl.sessions.update;

import java.net.URI;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ManageableFile {

   private String name;
   private String storagePolicy;
   private URI uri;
   private long size;
   private String datastoreId;

   public ManageableFile() {
   }

   public ManageableFile(String name, String storagePolicy, URI uri, long size) {
      this.name = name;
      this.storagePolicy = storagePolicy;
      this.uri = uri;
      this.size = size;
   }
}
