// Stand-in for the vAPI binding holder com.vmware.cis.data.ResourceModelTypes (data only).
package com.vmware.cis.data;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.data.DataValue;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class ResourceModelTypes {

   @Getter
   @Setter
   public static class QuerySpec implements Structure {
      private List<String> resourceModels = new ArrayList<>();
      private List<String> properties = new ArrayList<>();
      private Filter filter;

      public QuerySpec() {
      }
   }

   @Getter
   @Setter
   public static class Filter implements Structure {
      private List<PropertyPredicate> criteria = new ArrayList<>();
      private LogicalOperator operator;

      public Filter() {
      }

      public enum LogicalOperator {
         AND, OR
      }
   }

   @Getter
   @Setter
   public static class PropertyPredicate implements Structure {
      private String property;
      private ComparisonOperator operator;
      private DataValue comparableValue;

      public PropertyPredicate() {
      }

      public enum ComparisonOperator {
         EQUAL
      }
   }

   @Getter
   @Setter
   public static class ResultSet implements Structure {
      private List<ResourceItem> items = new ArrayList<>();

      public ResultSet() {
      }
   }

   @Getter
   @Setter
   public static class ResourceItem implements Structure {
      private List<Object> propertyValues = new ArrayList<>();

      public ResourceItem() {
      }
   }
}
