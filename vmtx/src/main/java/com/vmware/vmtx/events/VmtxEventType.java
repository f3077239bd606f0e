package com.vmware.vmtx.events;

/**
 * Events VMTX wants to post.
 */
public enum VmtxEventType {
   CHECK_OUT_SUCCESS("com.vmware.vmtx.LibraryItemCheckOutEvent"),
   CHECK_OUT_FAILURE("com.vmware.vmtx.LibraryItemCheckOutFailEvent"),
   CHECK_IN_SUCCESS("com.vmware.vmtx.LibraryItemCheckInEvent"),
   CHECK_IN_FAILURE("com.vmware.vmtx.LibraryItemCheckInFailEvent"),
   CREATE_SUCCESS_EVENT("com.vmware.vmtx.LibraryItemCreateEvent"),
   CREATE_FAILURE_EVENT("com.vmware.vmtx.LibraryItemCreateFailEvent"),
   DEPLOY_SUCCESS_EVENT("com.vmware.vmtx.LibraryItemDeployEvent"),
   DEPLOY_FAILURE_EVENT("com.vmware.vmtx.LibraryItemDeployFailEvent"),

   TEMPLATE_DELETED_EVENT("com.vmware.vmtx.LibraryItemTemplateDeletedEvent"),
   TEMPLATE_CONVERTED_EVENT("com.vmware.vmtx.LibraryItemTemplateConvertedEvent"),
   TEMPLATE_RENAMED_EVENT("com.vmware.vmtx.LibraryItemTemplateRenamedEvent"),
   TEMPLATE_DELETED_ON_RESTORE_EVENT("com.vmware.vmtx.LibraryItemTemplateDeletedOnRestoreEvent"),
   TEMPLATE_CONVERTED_ON_RESTORE_EVENT("com.vmware.vmtx.LibraryItemTemplateConvertedOnRestoreEvent");

   private final String eventTypeId;

   /**
    * Creates the event type for VMTX.
    *
    * @param id Unique id for the event type
    */
   VmtxEventType(String id) {
      // Each constant must keep a distinct id, because getId is the only value that tells event
      // types apart outside this enum.
      this.eventTypeId = id;
   }

   /**
    * Retrieves event type id.
    *
    * @return Id for the event type
    */
   public String getId() {
      // Callers should post this id rather than the constant's name, since the two differ.
      return eventTypeId;
   }
}
