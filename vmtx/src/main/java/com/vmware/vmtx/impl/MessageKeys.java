/*
 * Enumerates the error message keys of the VMTX module, each constant serving as a localizable
 * message key. Each constant builds its own MessageKeysUtil from itself and the project name. The
 * bundle key, the default text and the localizable message are all delegated to that helper, and
 * format arguments are passed through unchanged.
 */
package com.vmware.vmtx.impl;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/**
 * Declares the VMTX's error messages.
 */
public enum MessageKeys implements BaseMessageKeys {

   cluster_not_found,

   customization_spec_not_found,

   datastores_not_accessible_from_common_host,

   disk_backing_type_unsupported,

   disk_capacity_smaller_than_original,

   file_datastore_query_error,

   host_does_not_belong_to_cluster,

   host_does_not_belong_to_resource_pool,

   host_not_found,

   invalid_cluster_id_format,

   invalid_device_ids_not_integer,

   invalid_datastore_id_format,

   invalid_disk_id_not_found,

   invalid_folder_id_format,

   invalid_host_id_format,

   invalid_item_type,

   invalid_library_id_not_found,

   invalid_library_item_id_not_found,

   invalid_network_id_format,

   invalid_nic_id_not_found,

   invalid_not_positive_number,

   invalid_resource_pool_id_format,

   invalid_source_vm_format,

   invalid_source_vm_not_found,

   invalid_source_vm_template_not_supported,

   invalid_vm_name_empty,

   item_does_not_contain_vm_template,

   evicted_ondemand_vmtx_item,

   missing_datastore_id_for_disk,

   missing_datastore_id_for_field,

   missing_host_cluster_resource_pool,

   missing_required_field,

   missing_vm_folder,

   network_not_found,

   pmem_policy_with_datastore_not_allowed,

   pmem_vm_home_unsupported,

   pmem_vm_template_home_unsupported,

   resource_pool_does_not_belong_to_cluster,

   resource_pool_not_found,

   storage_policy_not_found,

   vm_template_support_disabled,

   /**
    * The lone semicolon ends the constant list so that the fields and methods can follow.
    */
   ;

   /**
    * The project name handed to every constant's helper.
    */
   private static final String VMTX_MAIN_PROJECT_NAME = "vmtx-main";

   /**
    * Created once for each constant during enum initialization, with the constant itself passed
    * in.
    */
   private final MessageKeysUtil util = new MessageKeysUtil(this, VMTX_MAIN_PROJECT_NAME);

   @Override
   public String getBundleKey() {
      return util.getBundleKey();
   }

   @Override
   public String getDefault(final Object... args) {
      // The args are forwarded unchanged to the helper; the same holds for getLocalizable below.
      return util.getDefault(args);
   }

   @Override
   public LocalizableMessage getLocalizable(final Object... args) {
      return util.getLocalizable(args);
   }
}
