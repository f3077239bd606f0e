package com.vmware.vmtx.events;

import com.vmware.vdcs.event.EventService;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.common.impl.SecurityContextHolder;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper class to post VMTX events to VC.
 */
@Component("vmtxEventHelper")
public class VmtxEventHelper {
   /**
    * This logger takes indexed placeholders such as {0}, not the {} form used with slf4j in the
    * activities.
    */
   private static final Logger logger = LoggerHelper
      .getLogger(VmtxEventHelper.class.getName());

   private final EventService eventService;

   @Autowired
   public VmtxEventHelper(EventService eventService) {
      this.eventService = eventService;
   }

   /**
    * Falls back to an empty string when the security context has no username, so postEvent never
    * passes null.
    */
   private String getUsername() {
      return (SecurityContextHolder.getUsername() == null)
         ? "" : SecurityContextHolder.getUsername();
   }

   /**
    * Posts LibraryItemCreateEvent.
    *
    * @param vmName VM name
    * @param vmMoRef VM MoRef
    * @param libraryName Library name
    * @param libraryId Library Id
    * @param libraryItemName Item name
    * @param libraryItemId Item id
    * @param task Task that succeeded
    */
   public void postLibraryItemCreateEvent(String vmName,
                                          ManagedObjectReference vmMoRef,
                                          String libraryName, String libraryId,
                                          String libraryItemName,
                                          String libraryItemId,
                                          ManagedObjectReference task) {
      // The item id and name are set both as the event target and as message arguments. The create
      // and deploy events carry the VM name and task, not the VM id.
      VmtxAuditEvent event = new VmtxAuditEvent.Builder()
         .targetItemId(libraryItemId)
         .targetName(libraryItemName)
         .contextVm(vmMoRef)
         .argVmName(vmName)
         .argLibraryName(libraryName)
         .argLibraryId(libraryId)
         .argItemName(libraryItemName)
         .argItemId(libraryItemId)
         .argTaskId(task)
         .build();
      // Success events are posted as info; their failure counterparts use error.
      postInfoEvent(VmtxEventType.CREATE_SUCCESS_EVENT, event);
   }

   /**
    * Posts LibraryItemCreateFailEvent.
    *
    * @param vmName VM name
    * @param vmMoRef VM MoRef
    * @param libraryName Library name
    * @param libraryId Library Id
    * @param libraryItemName Item name
    * @param libraryItemId Item id
    * @param task Task that failed
    */
   public void postLibraryItemCreateFailEvent(String vmName,
                                              ManagedObjectReference vmMoRef,
                                              String libraryName,
                                              String libraryId,
                                              String libraryItemName,
                                              String libraryItemId,
                                              ManagedObjectReference task) {
      VmtxAuditEvent event = new VmtxAuditEvent.Builder()
         .targetItemId(libraryItemId)
         .targetName(libraryItemName)
         .contextVm(vmMoRef)
         .argVmName(vmName)
         .argLibraryName(libraryName)
         .argLibraryId(libraryId)
         .argItemName(libraryItemName)
         .argItemId(libraryItemId)
         .argTaskId(task)
         .build();
      postErrorEvent(VmtxEventType.CREATE_FAILURE_EVENT, event);
    }

   /**
    * Posts LibraryItemDeployEvent.
    *
    * @param vmName VM name
    * @param vmMoRef VM MoRef
    * @param libraryName Library name
    * @param libraryId Library Id
    * @param libraryItemName Item name
    * @param libraryItemId Item id
    * @param task Task that succeeded
    */
   public void postLibraryItemDeployEvent(String vmName,
                                          ManagedObjectReference vmMoRef,
                                          String libraryName, String libraryId,
                                          String libraryItemName,
                                          String libraryItemId,
                                          ManagedObjectReference task) {
      VmtxAuditEvent event = new VmtxAuditEvent.Builder()
         .targetItemId(libraryItemId)
         .targetName(libraryItemName)
         .contextVm(vmMoRef)
         .argVmName(vmName)
         .argLibraryName(libraryName)
         .argLibraryId(libraryId)
         .argItemName(libraryItemName)
         .argItemId(libraryItemId)
         .argTaskId(task)
         .build();
      postInfoEvent(VmtxEventType.DEPLOY_SUCCESS_EVENT, event);
   }

   /**
    * Posts LibraryItemDeployFailEvent.
    *
    * @param vmName VM name
    * @param vmMoRef VM MoRef
    * @param libraryName Library name
    * @param libraryId Library Id
    * @param libraryItemName Item name
    * @param libraryItemId Item id
    * @param task Task that failed
    */
   public void postLibraryItemDeployFailEvent(String vmName,
                                              ManagedObjectReference vmMoRef,
                                              String libraryName,
                                              String libraryId,
                                              String libraryItemName,
                                              String libraryItemId,
                                              ManagedObjectReference task) {
      VmtxAuditEvent event = new VmtxAuditEvent.Builder()
         .targetItemId(libraryItemId)
         .targetName(libraryItemName)
         .contextVm(vmMoRef)
         .argVmName(vmName)
         .argLibraryName(libraryName)
         .argLibraryId(libraryId)
         .argItemName(libraryItemName)
         .argItemId(libraryItemId)
         .argTaskId(task)
         .build();
      postErrorEvent(VmtxEventType.DEPLOY_FAILURE_EVENT, event);
   }

   /**
    * Posts LibraryItemTemplateDeletedEvent.
    *
    * @param vmId VM id
    * @param vmMoRef VM MoRef
    * @param libraryName Library name
    * @param libraryId Library Id
    * @param libraryItemName Item name
    * @param libraryItemId Item id
    */
   public void postLibraryItemTemplateDeletedEvent(String vmId,
                                                   ManagedObjectReference vmMoRef,
                                                   String libraryName,
                                                   String libraryId,
                                                   String libraryItemName,
                                                   String libraryItemId) {
      // Template events carry the VM id instead of the VM name, and no task.
      // ResolveVmTemplateAbsentActivity passes the moref value as that id.
      VmtxAuditEvent event = new VmtxAuditEvent.Builder()
         .targetItemId(libraryItemId)
         .targetName(libraryItemName)
         .contextVm(vmMoRef)
         .argVmId(vmId)
         .argLibraryName(libraryName)
         .argLibraryId(libraryId)
         .argItemName(libraryItemName)
         .argItemId(libraryItemId)
         .build();
      // A deletion or conversion seen as it happens is an error. The on-restore variants of the
      // same changes are warnings.
      postErrorEvent(VmtxEventType.TEMPLATE_DELETED_EVENT, event);
   }

   /**
    * Posts LibraryItemTemplateConvertedEvent.
    *
    * @param vmId VM id
    * @param vmMoRef VM MoRef
    * @param libraryName Library name
    * @param libraryId Library Id
    * @param libraryItemName Item name
    * @param libraryItemId Item id
    */
   public void postLibraryItemTemplateConvertedEvent(String vmId,
                                                     ManagedObjectReference vmMoRef,
                                                     String libraryName,
                                                     String libraryId,
                                                     String libraryItemName,
                                                     String libraryItemId) {
      VmtxAuditEvent event = new VmtxAuditEvent.Builder()
         .targetItemId(libraryItemId)
         .targetName(libraryItemName)
         .contextVm(vmMoRef)
         .argVmId(vmId)
         .argLibraryName(libraryName)
         .argLibraryId(libraryId)
         .argItemName(libraryItemName)
         .argItemId(libraryItemId)
         .build();
      postErrorEvent(VmtxEventType.TEMPLATE_CONVERTED_EVENT, event);
   }

   /**
    * Posts LibraryItemTemplateRenamedEvent.
    *
    * @param vmId VM id
    * @param vmMoRef VM MoRef
    * @param libraryName Library name
    * @param libraryId Library Id
    * @param libraryItemName Item name
    * @param libraryItemId Item id
    * @param newItemName New item name
    */
   public void postLibraryItemTemplateRenamedEvent(String vmId,
                                                   ManagedObjectReference vmMoRef,
                                                   String libraryName,
                                                   String libraryId,
                                                   String libraryItemName,
                                                   String libraryItemId,
                                                   String newItemName) {
      // libraryItemName is the old name and newItemName the new one. Both are needed to describe
      // the rename.
      VmtxAuditEvent event = new VmtxAuditEvent.Builder()
         .targetItemId(libraryItemId)
         .targetName(libraryItemName)
         .contextVm(vmMoRef)
         .argVmId(vmId)
         .argLibraryName(libraryName)
         .argLibraryId(libraryId)
         .argItemName(libraryItemName)
         .argItemId(libraryItemId)
         .argNewItemName(newItemName)
         .build();
      // A rename is posted as a warning, not an error like deletion or conversion.
      postWarningEvent(VmtxEventType.TEMPLATE_RENAMED_EVENT, event);
   }

   /**
    * Posts LibraryItemTemplateDeletedOnRestoreEvent.
    *
    * @param vmId VM id
    * @param vmMoRef VM MoRef
    * @param libraryName Library name
    * @param libraryId Library Id
    * @param libraryItemName Item name
    * @param libraryItemId Item id
    */
   public void postLibraryItemTemplateDeletedOnRestoreEvent(String vmId,
                                                            ManagedObjectReference vmMoRef,
                                                            String libraryName,
                                                            String libraryId,
                                                            String libraryItemName,
                                                            String libraryItemId) {
      VmtxAuditEvent event = new VmtxAuditEvent.Builder()
         .targetItemId(libraryItemId)
         .targetName(libraryItemName)
         .contextVm(vmMoRef)
         .argVmId(vmId)
         .argLibraryName(libraryName)
         .argLibraryId(libraryId)
         .argItemName(libraryItemName)
         .argItemId(libraryItemId)
         .build();
      // Posted by ResolveVmtxTypeContentActivity when a deletion is found while resolving an item,
      // rather than observed directly.
      postWarningEvent(VmtxEventType.TEMPLATE_DELETED_ON_RESTORE_EVENT, event);
   }

   /**
    * Posts LibraryItemTemplateConvertedOnRestoreEvent.
    *
    * @param vmId VM id
    * @param vmMoRef VM MoRef
    * @param libraryName Library name
    * @param libraryId Library Id
    * @param libraryItemName Item name
    * @param libraryItemId Item id
    */
   public void postLibraryItemTemplateConvertedOnRestoreEvent(String vmId,
                                                              ManagedObjectReference vmMoRef,
                                                              String libraryName,
                                                              String libraryId,
                                                              String libraryItemName,
                                                              String libraryItemId) {
      VmtxAuditEvent event = new VmtxAuditEvent.Builder()
         .targetItemId(libraryItemId)
         .targetName(libraryItemName)
         .contextVm(vmMoRef)
         .argVmId(vmId)
         .argLibraryName(libraryName)
         .argLibraryId(libraryId)
         .argItemName(libraryItemName)
         .argItemId(libraryItemId)
         .build();
      postWarningEvent(VmtxEventType.TEMPLATE_CONVERTED_ON_RESTORE_EVENT, event);
   }

   /**
    * Posts an event of the specified type with severity Info.
    *
    * @param eventType The VmtxEventType object representing the event type
    * @param event VmtxAuditEvent to be posted
    */
   public void postInfoEvent(final VmtxEventType eventType,
                             final VmtxAuditEvent event) {
      postEvent(eventType, event, Event.EventSeverity.info);
   }

   /**
    * Posts an event of the specified type with severity Error.
    *
    * @param eventType The VmtxEventType object representing the event type
    * @param event VmtxAuditEvent to be posted
    */
   public void postErrorEvent(final VmtxEventType eventType,
                              final VmtxAuditEvent event) {
      postEvent(eventType, event, Event.EventSeverity.error);
   }

   /**
    * Posts an event of the specified type with severity warning.
    *
    * @param eventType The VmtxEventType object representing the event type
    * @param event VmtxAuditEvent to be posted
    */
   public void postWarningEvent(final VmtxEventType eventType,
                                final VmtxAuditEvent event) {
      postEvent(eventType, event, Event.EventSeverity.warning);
   }

   private void postEvent(final VmtxEventType eventType,
                          final VmtxAuditEvent event,
                          final Event.EventSeverity severity) {
      // The target name and reference come from the built event, so every post names the library
      // item as its subject.
      Future<Void> future =
         eventService.postEvent(eventType.getId(), event.getEventArgs(),
                                getUsername(), null, event.getTargetName(),
                                event.getTargetRef(), severity, null);
      try {
         // This blocks the calling thread, including an activity phase, until the event service
         // has finished posting.
         future.get();
      } catch (Exception e) {
         // Posting failures are logged and swallowed, so callers never fail because of an event.
         // The interrupt flag is restored so the interruption stays visible to the caller.
         if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
         }
         logger.error(e, "Error posting event with type={0}, severity={1}, and "
            + "properties={2}", new Object[]{eventType.getId(), severity, event});
      }
   }

}
