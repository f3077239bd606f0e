// Stand-in for the vAPI standard error com.vmware.vapi.std.errors.InvalidArgument.
package com.vmware.vapi.std.errors;

public class InvalidArgument extends Error {

   public InvalidArgument() {
   }
}
