// Stand-in for the vAPI standard error com.vmware.vapi.std.errors.Unsupported.
package com.vmware.vapi.std.errors;

public class Unsupported extends Error {

   public Unsupported() {
   }
}
