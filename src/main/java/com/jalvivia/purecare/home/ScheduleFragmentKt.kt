package com.jalvivia.purecare.home
