package com.vmware.vmtx.utils;

import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vmtx.impl.MessageKeys;

/**
 * VMTX utils.
 */
public class VmtxUtils {

   /**
    * Verify if VMTX feature is enabled or not.
    *
    * @param featureManager Feature manager used to check the VMTX feature state.
    */
   public static void checkVmtxFeature(FeatureManager featureManager) {
      // Callers invoke this before VM template work. It returns normally when the feature is on
      // and throws InternalServerError otherwise.
      if (!featureManager.isEnabled(Feature.VMTX_SUPPORT)) {
         throw VapiErrorBuilder.build(InternalServerError.class,
                 MessageKeys.vm_template_support_disabled);
      }
   }
}
