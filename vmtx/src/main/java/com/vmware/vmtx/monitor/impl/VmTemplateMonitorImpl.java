/*
 * Turns vCenter property-collector events for VM templates into activities submitted to a shared
 * executor. When the bean starts, it gets the collector for this server and registers interest in
 * VM deletion and in the template flag and name properties. startMonitor and stopMonitor then
 * attach or detach this object as the listener for one VM reference. A deletion, a template flag
 * turning false, or any name change each submit an activity; other properties are logged and
 * dropped. The collector field is set only in init, so the monitor methods rely on init having
 * run.
 */
package com.vmware.vmtx.monitor.impl;

import com.google.common.collect.ImmutableSet;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vmtx.activities.ResolveVmTemplateAbsentActivity;
import com.vmware.vmtx.activities.ResolveVmtxItemNameActivity;
import com.vmware.vmtx.events.TemplateChange;
import com.vmware.vmtx.monitor.VmTemplateMonitor;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.DeleteListener;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.ModifyListener;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.VcPropertyCollector;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.VcPropertyCollectorManager;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Depends on the idUtils bean so that bean is created first, because init reads the server GUID
 * through the static IdUtils.getServerGuid.
 */
@Component("vmTemplateMonitor")
@DependsOn("idUtils")
public class VmTemplateMonitorImpl
    implements VmTemplateMonitor, DeleteListener, ModifyListener {

   private static final Logger logger = LoggerFactory.getLogger(
         VmTemplateMonitorImpl.class);

   private static final String VIRTUAL_MACHINE_CONFIG_TEMPLATE = "config.template";
   private static final String VIRTUAL_MACHINE_CONFIG_NAME = "config.name";

   @Autowired
   private VcPropertyCollectorManager vcPropertyCollectorManager;

   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Collector for this server, assigned once in init and then used by every start, stop and
    * callback path; it is null until init runs.
    */
   private VcPropertyCollector vcPropertyCollector;

   // Define which properties we should monitor
   private final ImmutableSet<String> monitoredVmProperties = ImmutableSet.of(
         VIRTUAL_MACHINE_CONFIG_TEMPLATE, VIRTUAL_MACHINE_CONFIG_NAME);


   @SuppressWarnings("unused")
   @PostConstruct
   private void init() {
      logger.debug("Initializing class {}", this.getClass().getSimpleName());
      // The collector is obtained or created by server GUID, so repeated lookups for the same
      // server are expected to share one collector.
      vcPropertyCollector = vcPropertyCollectorManager.getOrCreateVcPropertyCollector(
            IdUtils.getServerGuid());
      // Deletion interest is registered for the whole VirtualMachine type here, but events reach
      // this object only for references passed to startMonitor.
      vcPropertyCollector.registerDelete(VirtualMachine.class);
      // Each monitored property is registered through its own call with a one-element array, so
      // both config.template and config.name become watched.
      for (String vmProperty: this.monitoredVmProperties) {
         vcPropertyCollector.registerProperties(
               VirtualMachine.class, new String[] {vmProperty});
      }
   }

   @Override
   public void startMonitor(ManagedObjectReference vmRef) {
      // Listen property changes and deletion event
      vcPropertyCollector.listenForDelete(this, vmRef);
      // Both listeners are attached for the same reference, so one template receives both deletion
      // and modification callbacks.
      vcPropertyCollector.listenForModifications(this, vmRef);
      logger.trace("Started monitoring properties of VM template {}", vmRef);
   }

   @Override
   public void stopMonitor(ManagedObjectReference vmRef) {
      // Mirrors startMonitor, so both listeners are detached and the reference stops producing
      // events.
      vcPropertyCollector.stopListenForDelete(this, vmRef);
      vcPropertyCollector.stopListeningForModifications(this, vmRef);
      logger.trace("Stopped monitoring properties of VM template {}", vmRef);
   }

   @Override
   public void objectDeleted(ManagedObjectReference vmRef) {
      logger.debug("Virtual machine template {} is deleted.", vmRef);
      // Deletion is reported as TEMPLATE_DELETED, and the executor runs the activity
      // asynchronously, so this callback returns without waiting.
      ResolveVmTemplateAbsentActivity activity = new ResolveVmTemplateAbsentActivity(
            vmRef, TemplateChange.TEMPLATE_DELETED);
      this.executor.submit(activity);
   }

   @Override
   public void objectModified(ManagedObjectReference vmRef, String property,
         Object value, PropertyCollector.Change.Op op) {
      logger.debug("Received modification event: vm ({}), property ({}), value ({}), op ({})",
            vmRef, property, value, op);
      // Drops null, empty and unregistered property names before any cast is tried, and logs them
      // as a warning.
      if (StringUtils.isEmpty(property) || !this.monitoredVmProperties.contains(property)) {
         logger.warn("Ignore VM template change that is not monitored: property ({}), value ({}).",
               property, value);
         return;
      }
      if (VIRTUAL_MACHINE_CONFIG_TEMPLATE.equals(property)) {
         // The assert is checked only when assertions are enabled; otherwise a non-Boolean value
         // fails at the cast on the next line.
         assert value instanceof Boolean : "VM's template property should be a boolean type";
         Boolean isTemplate = (Boolean) value;
         // BooleanUtils.isFalse is true only for FALSE, so a null value or a change back to true
         // submits nothing.
         if (BooleanUtils.isFalse(isTemplate)) {
            // Template no longer marked as a template in VC
            logger.debug("Virtual machine template {} is converted to VM.", vmRef);
            ResolveVmTemplateAbsentActivity activity = new ResolveVmTemplateAbsentActivity(
                  vmRef, TemplateChange.TEMPLATE_MARKED_AS_VM);
            this.executor.submit(activity);
         }

      } else if (VIRTUAL_MACHINE_CONFIG_NAME.equals(property)) {
         assert value instanceof String : "VM template's name property should be a string type.";
         String vmtxItemName = (String) value;
         // Every name change submits the name activity with the new value and does not compare it
         // with the previous name.
         ResolveVmtxItemNameActivity activity = new ResolveVmtxItemNameActivity(vmRef, vmtxItemName);
         this.executor.submit(activity);
      } else {
         logger.debug("Ignoring other types of updates on VM template {}", vmRef);
      }
   }

}
