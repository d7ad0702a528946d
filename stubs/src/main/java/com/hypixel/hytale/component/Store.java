// Stand-in of the game server API: a component store, a type only here.
package com.hypixel.hytale.component;

public final class Store<T> {
}
