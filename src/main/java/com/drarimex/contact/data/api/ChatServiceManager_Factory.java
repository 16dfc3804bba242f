/*
 * Supplies ChatServiceManager instances through javax.inject. get() pulls a ChatService from the
 * stored provider and builds a new manager on every call, so nothing is cached here. create and
 * newInstance are static shortcuts for building the factory or the manager directly.
 */
package com.drarimex.contact.data.api;

import javax.inject.Provider;

public final class ChatServiceManager_Factory implements Provider<ChatServiceManager> {
  private final Provider<ChatService> chatServiceProvider;

  public ChatServiceManager_Factory(Provider<ChatService> chatServiceProvider) {
    this.chatServiceProvider = chatServiceProvider;
  }

  @Override public ChatServiceManager get() {
    return newInstance(chatServiceProvider.get());
  }

  public static ChatServiceManager_Factory create(Provider<ChatService> chatServiceProvider) {
    return new ChatServiceManager_Factory(chatServiceProvider);
  }

  public static ChatServiceManager newInstance(ChatService chatService) {
    return new ChatServiceManager(chatService);
  }
}
