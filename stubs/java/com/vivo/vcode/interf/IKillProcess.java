package com.vivo.vcode.interf;

/**
 * Stand-in for the SDK's IKillProcess interface (host code, not in this repo): told when the host
 * process is about to be killed.
 */
public interface IKillProcess {

    void onKillProcess();
}
