/*
 * Declares a sync call and the addition of dropped files to a chat; adding files may throw.
 */
package com.eldanex.core.service;

import java.io.File;
import java.util.List;

public interface IConversationService
{
   void sync();
   void addChatDroppedFiles(String string, String username, List<File> files) throws Exception;
}
