/*
 * Groups storage placement for a VM: one StorageModel for the VM home files and a map of one
 * StorageModel per disk. Each StorageModel gives a datastore ID, a policy ID and a default-policy
 * flag. All state is set through plain setters with no validation.
 */
package com.vmware.vmtx.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Model for individual file storage policy and datastore id.
 */
public class VmStorageModel implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * A mutable bean whose fields start as null and false, so isDefaultPolicy returns false for a
    * fresh instance until set.
    */
   public static class StorageModel implements Serializable {
      private static final long serialVersionUID = 1L;
      private String datastoreId;
      private String policyId;
      private boolean defaultPolicy;

      public String getDatastoreId() {
         return datastoreId;
      }

      public void setDatastoreId(String datastoreId) {
         this.datastoreId = datastoreId;
      }

      public String getPolicyId() {
         return policyId;
      }

      public void setPolicyId(String policyId) {
         this.policyId = policyId;
      }

      public boolean isDefaultPolicy() {
         return defaultPolicy;
      }

      public void setDefaultPolicy(boolean defaultPolicy) {
         this.defaultPolicy = defaultPolicy;
      }
   }

   // vm home storage model
   private StorageModel vmHomeStorageModel;

   // disk storage model
   Map<String, StorageModel> diskStorageModels;

   public StorageModel getVmHomeStorageModel() {
      return vmHomeStorageModel;
   }

   public void setVmHomeStorageModel(StorageModel vmHomeStorageModel) {
      this.vmHomeStorageModel = vmHomeStorageModel;
   }

   /**
    * Returns the field itself, which is null until setDiskStorageModels is called; changes made
    * through the returned map alter this model.
    */
   public Map<String, StorageModel> getDiskStorageModels() {
      return diskStorageModels;
   }

   /**
    * Stores the caller's map reference as is, without copying.
    */
   public void setDiskStorageModels(Map<String, StorageModel> diskStorageModels) {
      this.diskStorageModels = diskStorageModels;
   }
}
