// Stand-in for Firebase Auth's AuthResult: the result type of a sign-in Task (the project
// reads nothing from it); not the real SDK.
package com.google.firebase.auth;

public class AuthResult
{
    AuthResult()
    {
    }
}
