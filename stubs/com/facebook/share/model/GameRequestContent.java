// Stand-in for the Facebook SDK's GameRequestContent (com.facebook:facebook-common): what a game
// request dialog sends.
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    public enum ActionType { INVITE }

    public enum Filters { APP_USERS, APP_NON_USERS }

    private final String message;
    private final List<String> recipients;
    private final Filters filters;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        recipients = builder.recipients;
        filters = builder.filters;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public Filters getFilters() {
        return filters;
    }

    public static final class Builder {
        private String message;
        private List<String> recipients;
        private Filters filters;

        /**
         * Unlike the SDK's builder, which keeps the title and the action type for getTitle and
         * getActionType, this drops the title, and setActionType drops the action type.
         */
        public Builder setTitle(String title) {
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
