/*
 * Keeps the user's properties in one lazily created instance that the setters fill in and clear()
 * resets, so every caller shares the same copy.
 */
package com.quameren.wrapper.model;

/*
 * What the app knows of the signed-in user, as the page tells it.
 */
public class AppModel {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppModel instance;

    private String gender;
    private int age;
    private String lang;
    private int potentialPayingCustomer;
    private String membergrade;

    /**
     * synchronized so two threads asking first still get the same instance.
     */
    public static synchronized AppModel getInstance() {
        if (instance == null) {
            instance = new AppModel();
        }
        return instance;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setPotentialPayingCustomer(int potentialPayingCustomer) {
        this.potentialPayingCustomer = potentialPayingCustomer;
    }

    public void setMembergrade(String membergrade) {
        this.membergrade = membergrade;
    }

    /**
     * Forgets the user, on logout.
     */
    public void clear() {
        // Resets to the same defaults a new instance has: null for strings, 0 for ints.
        gender = null;
        age = 0;
        lang = null;
        potentialPayingCustomer = 0;
        membergrade = null;
    }
}
