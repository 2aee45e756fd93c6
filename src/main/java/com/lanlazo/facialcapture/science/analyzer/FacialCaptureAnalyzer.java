package com.lanlazo.facialcapture.science.analyzer;

import com.lanlazo.facialcapture.science.api.events.FacialCaptureAnalyzerResult;
import com.lanlazo.facialcapture.science.api.params.FacialCaptureParameters;

/**
 * Judges one selfie frame (RGBA bytes) against the job's facial capture settings. The face is the box
 * of the skin-coloured pixels; its eyes are dark spots in the upper part of that box, one each side;
 * the eye distance is taken as 45% of the face's width, the usual share of a face. Lighting and
 * sharpness are scored 0..1000 like their thresholds: lighting by how alike the face's two halves are
 * lit, sharpness by the strongest steps of brightness inside the face. Passive liveness is not run on
 * single frames.
 */
public class FacialCaptureAnalyzer {

    private final FacialCaptureParameters parameters;
    private boolean eyesOpenBefore = true;

    public FacialCaptureAnalyzer(FacialCaptureParameters parameters) {
        this.parameters = parameters;
    }

    public FacialCaptureAnalyzerResult analyze(byte[] rgba, int width, int height) {
        int[] luma = new int[width * height];
        boolean[] skin = new boolean[luma.length];
        int left = width, right = -1, top = height, bottom = -1, skinCount = 0;
        for (int i = 0; i < luma.length; i++) {
            int r = rgba[i * 4] & 0xFF, g = rgba[i * 4 + 1] & 0xFF, b = rgba[i * 4 + 2] & 0xFF;
            luma[i] = (299 * r + 587 * g + 114 * b) / 1000;
            skin[i] = r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15 && r - Math.min(g, b) > 15;
            if (skin[i]) {
                skinCount++;
                left = Math.min(left, i % width);
                right = Math.max(right, i % width);
                top = Math.min(top, i / width);
                bottom = Math.max(bottom, i / width);
            }
        }
        int faceWidth = right - left + 1, faceHeight = bottom - top + 1;
        boolean upright = height >= width;
        if (skinCount == 0 || faceWidth < width / 8 || skinCount * 2 < faceWidth * faceHeight) {
            return new FacialCaptureAnalyzerResult(upright, false, false, false, false, false, false, false, false, false,
                    FacialCaptureAnalyzerResult.MODE_PASSIVE_LIVENESS_NOT_DETECTED);
        }

        int middle = (left + right) / 2;
        long[] lumaSum = new long[2];
        int[] lumaCount = new int[2];
        int[] histogram = new int[256];
        int steps = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                int i = y * width + x;
                if (skin[i]) {
                    lumaSum[x < middle ? 0 : 1] += luma[i];
                    lumaCount[x < middle ? 0 : 1]++;
                }
                if (x < right) {
                    histogram[Math.abs(luma[i + 1] - luma[i])]++;
                    steps++;
                }
                if (y < bottom) {
                    histogram[Math.abs(luma[i + width] - luma[i])]++;
                    steps++;
                }
            }
        }
        int meanLeft = (int) (lumaSum[0] / Math.max(1, lumaCount[0]));
        int meanRight = (int) (lumaSum[1] / Math.max(1, lumaCount[1]));
        int lighting = 1000 - Math.abs(meanLeft - meanRight) * 1000 / 255;
        int strongStep = 255;
        for (int strong = histogram[255]; strong < Math.max(1, steps / 1000); strong += histogram[strongStep]) {
            strongStep--;
        }
        int sharpness = strongStep * 1000 / 255;

        // Eyes: dark, not skin, in the band from a fifth to a half of the face's height, on both sides.
        int dark = (meanLeft + meanRight) / 4;
        int[] eyePixels = new int[2];
        for (int y = top + faceHeight / 5; y < top + faceHeight / 2; y++) {
            for (int x = left; x <= right; x++) {
                int i = y * width + x;
                if (!skin[i] && luma[i] < dark) {
                    eyePixels[x < middle ? 0 : 1]++;
                }
            }
        }
        int eyeMinPixels = Math.max(1, faceWidth * faceHeight / 1000);
        boolean eyesOpen = eyePixels[0] >= eyeMinPixels && eyePixels[1] >= eyeMinPixels;
        boolean blink = eyesOpen && !eyesOpenBefore;
        eyesOpenBefore = eyesOpen;

        int eyeDistance = faceWidth * 45 / 100;
        boolean tooFar = eyeDistance < parameters.getEyeMinDistance();
        boolean tooClose = eyeDistance > parameters.getEyeMaxDistance();
        boolean lightingUniform = lighting >= parameters.getLightingMinThreshold();
        boolean sharp = sharpness >= parameters.getSharpnessMinThreshold();
        return new FacialCaptureAnalyzerResult(upright, true, blink, lightingUniform, !tooFar && !tooClose, tooFar,
                tooClose, sharp, lightingUniform && sharp, eyesOpen, FacialCaptureAnalyzerResult.MODE_PASSIVE_LIVENESS_NOT_DETECTED);
    }
}
