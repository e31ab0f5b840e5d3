package com.quasazo.talkingengine;

public final class R {
}
