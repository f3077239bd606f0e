/*
 * Starts VMTX template monitoring once the application reports it is initialized, but only when
 * the VMTX support feature is enabled. On that event it submits a monitoring activity to the
 * shared executor and returns. With the feature off, it only logs.
 */
package com.vmware.vmtx.monitor.impl;

import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.startup.ApplicationInitializedEvent;
import com.vmware.vmtx.activities.MonitorVmtxItemTemplateActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class VmtxMonitorStartupLauncher
    implements ApplicationListener<ApplicationInitializedEvent> {

   private static final Logger logger =
         LoggerFactory.getLogger(VmtxMonitorStartupLauncher.class);

   private SimpleActivityExecutor executor;
   private FeatureManager featureManager;

   @Autowired
   public VmtxMonitorStartupLauncher(
         SimpleActivityExecutor executor,
         FeatureManager featureManager) {
      this.executor = executor;
      this.featureManager = featureManager;
   }

   @Override
   public void onApplicationEvent(ApplicationInitializedEvent event) {
      // The feature flag is read at event time, not at construction, so its value when
      // initialization completes decides whether monitoring starts.
      boolean vmtxSupportEnabled = this.featureManager.isEnabled(Feature.VMTX_SUPPORT);
      if (!vmtxSupportEnabled) {
         logger.debug("Feature: {} is disabled, skip monitoring VMTX item templates at startup.",
               Feature.VMTX_SUPPORT);
         return;
      }
      // Monitor VMTX library item templates
      MonitorVmtxItemTemplateActivity activity = new MonitorVmtxItemTemplateActivity();
      // Submission is asynchronous, so the listener returns before the activity has done any work.
      this.executor.submit(activity);
   }
}
