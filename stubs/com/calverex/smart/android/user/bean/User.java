// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.android.user.bean;

public class User {
    public String username;
}
