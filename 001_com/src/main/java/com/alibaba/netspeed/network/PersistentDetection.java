package com.alibaba.netspeed.network;

public class PersistentDetection {
    public void suspend() {

    }

    public void resume() {

    }
}
