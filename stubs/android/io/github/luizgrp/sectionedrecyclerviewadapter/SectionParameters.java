// Stands in for sectionedrecyclerviewadapter's SectionParameters (library not served): how a
// section gets its header and item views.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public final class SectionParameters {

    final Integer headerResourceId;
    final boolean itemViewWillBeProvided;

    private SectionParameters(Builder builder) {
        headerResourceId = builder.headerResourceId;
        itemViewWillBeProvided = builder.itemViewWillBeProvided;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Integer headerResourceId;
        private boolean itemViewWillBeProvided;

        /** The section builds its item views itself (Section.getItemView). */
        public Builder itemViewWillBeProvided() {
            itemViewWillBeProvided = true;
            return this;
        }

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
