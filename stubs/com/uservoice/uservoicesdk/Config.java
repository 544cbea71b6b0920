// Stand-in for the UserVoice SDK's configuration: the site, its keys, the forum and topic, what the portal shows, the user and custom fields.
package com.uservoice.uservoicesdk;

import java.util.Map;

public class Config {
    final String site;
    final String key;
    final String secret;
    int forumId;
    int topicId;
    boolean showForum = true;
    boolean showPostIdea = true;
    boolean showContactUs = true;
    boolean showKnowledgeBase = true;
    String guid;
    String name;
    String email;
    private Map<String, String> customFields;

    public Config(String site, String key, String secret) {
        this.site = site;
        this.key = key;
        this.secret = secret;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public void setShowForum(boolean showForum) {
        this.showForum = showForum;
    }

    public void setShowPostIdea(boolean showPostIdea) {
        this.showPostIdea = showPostIdea;
    }

    public void setShowContactUs(boolean showContactUs) {
        this.showContactUs = showContactUs;
    }

    public void setShowKnowledgeBase(boolean showKnowledgeBase) {
        this.showKnowledgeBase = showKnowledgeBase;
    }

    public void identifyUser(String guid, String name, String email) {
        this.guid = guid;
        this.name = name;
        this.email = email;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }
}
