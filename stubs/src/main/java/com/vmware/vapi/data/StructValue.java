// Stand-in for the vAPI runtime class com.vmware.vapi.data.StructValue.
package com.vmware.vapi.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class StructValue extends DataValue {

   private final String name;
   private final Map<String, DataValue> fields = new LinkedHashMap<>();

   public StructValue(String name) {
      this.name = name;
   }

   public void setField(String field, DataValue value) {
      fields.put(field, value);
   }

   public String getString(String field) {
      DataValue value = fields.get(field);
      if (!(value instanceof StringValue)) {
         throw new IllegalArgumentException("Field '" + field + "' of " + name + " is not a string");
      }
      return ((StringValue) value).getValue();
   }

   @Override
   public StructValue copy() {
      StructValue copy = new StructValue(name);
      fields.forEach((field, value) -> copy.setField(field, value == null ? null : value.copy()));
      return copy;
   }
}
