// Stand-in for the content library class com.vmware.cl.sessions.update.FileVersionSpec (data only).
package com.vmware.cl.sessions.update;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileVersionSpec {

   private List<ManageableFile> files = new ArrayList<>();

   public FileVersionSpec() {
   }

   public void addFile(ManageableFile file) {
      files.add(file);
   }
}
