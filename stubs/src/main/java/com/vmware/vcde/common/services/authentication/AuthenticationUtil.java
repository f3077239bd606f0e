// Stand-in for vcde's token service: issues act-as tokens for the user of a vAPI call
// (the "user" property of its security context); there is none without a signed-in user.
package com.vmware.vcde.common.services.authentication;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.sso.client.SamlToken;

public class AuthenticationUtil {
   public SamlToken getActAsToken(ExecutionContext executionContext) {
      ExecutionContext.SecurityContext security = executionContext == null ? null
            : executionContext.retrieveSecurityContext();
      Object user = security == null ? null : security.getProperty("user");
      return user == null ? null : () -> user.toString();
   }

   public SamlToken getActAsToken(ExecutionContext executionContext, String serverGuid) {
      return getActAsToken(executionContext);
   }

   public SamlToken getVpxdUserActAsToken(SamlToken token, String serverGuid) {
      return token == null ? null : () -> "vpxd-extension/" + token.getSubject();
   }
}
