/*
 * Carries a score post's status, question category, message and total score as text.
 */
package com.solnotra.masjid;

public class PostScoreEvent {
    int status;
    int idQuestionCategory;
    String message;
    String totalScore;
}
