/*
 * Abstract contract for session authentication. It sets the listener and starts registration,
 * password login, token verification or app-group login; each start method returns an int status
 * code right away.
 */
package com.belrazo.binder.board;

/**
 * 
 * Session auth service.
 * 
 */
public abstract class AuthService extends BaseService {
    
    public abstract void setAuthListener(AuthCallback listener);
    
    public abstract int register(String email, String firstName, String lastName, String password);
    
    public abstract int login(String email, String password);
    
    public abstract int verifyToken(String token);
    
    public abstract int loginAppGroupUser(String client_id, String client_secret, String firm_id, String unique_id);

}
