package com.vmware.vmtx.events;

/**
 * List of VM Template change to be posted in warning event.
 */
public enum TemplateChange {
   TEMPLATE_DELETED("deleted"),
   TEMPLATE_MARKED_AS_VM("marked as VM");

   private String change;

   /**
    * The text is the wording posted in the warning event.
    */
   TemplateChange(String change) {
      this.change = change;
   }

   public String getChange() {
      return change;
   }
}
