/*
 * Mutable holder pairing one lbs string with a list of upload strings; the setter stores the given
 * list reference as is, with no validation.
 */
package com.lanbeno.is.nos.domain;

import java.util.List;

public class LbsInfo {

    private String lbs;
    private List<String> upload;


    public String getLbs() {
        return lbs;
    }

    public List<String> getUpload() {
        return upload;
    }


    public void setLbs(String lbs) {
        this.lbs = lbs;
    }

    public void setUpload(List<String> upload) {
        this.upload = upload;
    }


}
