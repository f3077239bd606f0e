/*
 * Holds one audit event: a reference to and name of the target library item, a VM event context,
 * and a string-keyed argument map. The nested Builder collects these through chained calls, and
 * build() passes the builder to the private constructor, which freezes the collected arguments
 * into an ImmutableMap. VmtxEventHelper builds one event per post and reads it back through the
 * getters when calling the event service.
 */
package com.vmware.vmtx.events;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.vmware.vdcs.event.EventService;
import com.vmware.vim.binding.vim.external.ContentLibraryItem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.Map;

/**
 * Class to hold common information for an VMTX audit event.
 */
public class VmtxAuditEvent{
   /**
    * Null unless targetItemId was given a non-null id, in which case getTargetRef returns null as
    * well.
    */
   private final ManagedObjectReference targetRef;
   private final String targetName;
   private final EventService.EventContext eventContext;
   private final Map<String, Object> eventArgs;

   /**
    * VmtxAuditEvent builder.
    */
   public static class Builder {
      private ManagedObjectReference targetRef;
      private String                 targetName;
      private EventService.EventContext eventContext;
      /**
       * Guava's builder rejects null values, and at build() it rejects duplicate keys, so calling
       * the same arg method twice on one builder makes build() throw IllegalArgumentException.
       */
      private ImmutableMap.Builder<String, Object> eventArgsBuilder;

      public Builder() {
         // Created up front so contextVm has an object to set the VM on; the event context is
         // therefore never null, even when no VM is given.
         this.eventContext = new EventService.EventContext();
         this.eventArgsBuilder = ImmutableMap.builder();
      }

      public Builder targetItemId(String itemId) {
         // A null id is skipped rather than converted, which leaves targetRef null.
         if (itemId != null) {
            this.targetRef =
               IdUtils.toMoRef(ContentLibraryItem.class, itemId, null);
         }
         return this;
      }

      public Builder targetName(String name) {
         this.targetName = name;
         return this;
      }

      public Builder contextVm(ManagedObjectReference vmRef) {
         this.eventContext.setVmRef(vmRef);
         return this;
      }

      public Builder argVmName(String vmName) {
         // nullToEmpty keeps a null value out of the map, where it would throw
         // NullPointerException; for example, argVmName(null) stores vmName as an empty string.
         this.eventArgsBuilder.put("vmName", Strings.nullToEmpty(vmName));
         return this;
      }

      public Builder argVmId(String vmId) {
         this.eventArgsBuilder.put("vmId", Strings.nullToEmpty(vmId));
         return this;
      }

      public Builder argLibraryId(String libraryId) {
         this.eventArgsBuilder.put("libraryId", Strings.nullToEmpty(libraryId));
         return this;
      }

      public Builder argLibraryName(String libraryName) {
         this.eventArgsBuilder.put("libraryName", Strings.nullToEmpty(libraryName));
         return this;
      }

      public Builder argItemId(String itemId) {
         this.eventArgsBuilder.put("libraryItemId", Strings.nullToEmpty(itemId));
         return this;
      }

      public Builder argItemName(String itemName) {
         this.eventArgsBuilder.put("libraryItemName", Strings.nullToEmpty(itemName));
         return this;
      }

      public Builder argNewItemName(String newItemName) {
         this.eventArgsBuilder.put("newItemName", Strings.nullToEmpty(newItemName));
         return this;
      }

      public Builder argTaskId(ManagedObjectReference taskRef) {
         // Only the reference's value string is stored, so a null taskRef stores taskId as the
         // empty string.
         String taskId = taskRef != null ? taskRef.getValue() : null;
         this.eventArgsBuilder.put("taskId", Strings.nullToEmpty(taskId));
         return this;
      }

      public VmtxAuditEvent build() {
         return new VmtxAuditEvent(this);
      }
   }

   private VmtxAuditEvent(Builder builder) {
      this.targetRef = builder.targetRef;
      this.targetName = builder.targetName;
      // The context is shared by reference, not copied, so later contextVm calls on the same
      // builder also change this event's context.
      this.eventContext = builder.eventContext;
      // Freezes the collected arguments into an unmodifiable map; a key added twice fails here.
      this.eventArgs = builder.eventArgsBuilder.build();
   }

   /**
    * Retrieves the MoRef of the target object of the event.
    *
    * @return VMODL MoRef of the target library item if present. Null otherwise.
    */
   public ManagedObjectReference getTargetRef() {
      return this.targetRef;
   }

   /**
    * Retrieves the target object name
    *
    * @return the name of the target object
    */
   public String getTargetName() {
      return this.targetName;
   }

   /**
    * Retrieves the event context object, which includes objects and data relevant
    * to the event occurrence.
    *
    * @return event context object
    */
   public EventService.EventContext getEventContext() {
      return this.eventContext;
   }

   /**
    * Retrieves the event args map.
    *
    * @return Map of event args
    */
   public Map<String, Object> getEventArgs() {
      return this.eventArgs;
   }

   @Override
   public String toString() {
      return MoreObjects.toStringHelper(this)
         .add("targetRef", targetRef)
         .add("targetName", targetName)
         .add("eventContext", eventContext)
         .add("eventArgs", eventArgs)
         .toString();
   }
}
