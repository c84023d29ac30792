/*
 * Gson fills these from a forum's statistics answer. The boxed Longs keep a missing figure apart
 * from a zero.
 */
package com.wellaren.data.forum;

/**
 * A forum's figures; each is null when the forum does not give it.
 */
public final class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
