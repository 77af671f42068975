package com.calririx.torrenthunter.model.tracker
