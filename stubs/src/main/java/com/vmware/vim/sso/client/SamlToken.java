// Stand-in for the SSO client SAML token com.vmware.vim.sso.client.SamlToken.
package com.vmware.vim.sso.client;

public interface SamlToken {
   String getSubject();
}
